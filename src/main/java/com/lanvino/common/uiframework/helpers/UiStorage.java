package com.lanvino.common.uiframework.helpers;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class UiStorage {
   private static final String TAG                   = "UiStorage";
   private static final Object mInitializerLock = new Object();
   private static volatile UiStorage mInstance;               // Singleton, THE instance
   // Storage for "persistent" data
   private Map<String, Object> mStringKeyMap;        // String keyed storage

   /**
    * Cleanly deallocates resources held by the instance.
    */
   static public void destroy() {
      Log.d(TAG, "Destroying UiStorage");
      synchronized (mInitializerLock) {
         UiStorage instance = mInstance;
         mInstance = null;
         if (instance != null) {
            instance.init(true);
         }
      }
   }

   /**
    * Use to get a reference to the instance or to create it.
    */
   public static UiStorage get() {
      UiStorage instance = mInstance;
      if (instance == null) {
         synchronized (mInitializerLock) {
            instance = mInstance;
            if (instance == null) {
               instance = new UiStorage();
               mInstance = instance;
            }
         }
      }
      return instance;
   }

   /**
    * Instance should be accessed through {@link #get()}.
    */
   private UiStorage() {
      Log.d(TAG, "Constructing UiStorage");
      init(false);
      Log.d(TAG, "Constructed UiStorage");
   }

   /**
    * Initializes or clears-out the maps used to store persistent data.
    */
   private void init(boolean makeNil) {
      if (makeNil) {
         // Destroy the contents and objects in the map
         if (mStringKeyMap != null) {
            mStringKeyMap.clear();
            mStringKeyMap = null;
         }
      } else {
         mStringKeyMap = new HashMap<>();
      }
   }

   /**
    * Erases everything from storage.
    */
   public void clearAll() {
      clearStringKeys();
   }

   /**
    * Erases the keys -storage for data.
    */
   public void clearStringKeys() {
      mStringKeyMap.clear();
   }

   /**
    * Saves data to the keyed map
    */
   public void save(String key, Object data) {
      // Null keys are silently ignored.
      if (key != null) {
         mStringKeyMap.put(key, data);
      }
   }

   /**
    * Erases the data item identified by key.
    */
   public void clear(String key) {
      mStringKeyMap.remove(key);
   }

   /**
    * Retrieve data from the keyed map
    */
   public Object restore(String key) {
      return mStringKeyMap.get(key);
   }
}
