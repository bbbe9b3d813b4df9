/*
 * Exposes the chat API, a scheduled executor and the IM data store. It also provides a helper that
 * splits an address at "@" into a local part and a domain.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import java.util.concurrent.ScheduledExecutorService;

public interface IImCtrlEvents {
	
	public class SplittedAddress { 
		public String Address = null;
		public String Domain = null;
		
		/**
		 * "bob@host" gives Address "bob" and Domain "host". "bob@" splits to one part, so Address
		 * becomes "bob" and Domain stays null. "a@b@c" keeps only "a" and "b". A null or empty
		 * input is copied into Address unchanged.
		 */
		public SplittedAddress(String originalAddress) {
			if(!TextUtils.isEmpty(originalAddress)) {
				if(originalAddress.contains("@")) {
					String[] splittedString = originalAddress.split("@");
					if(splittedString.length > 1) {
						Address = splittedString[0];
						Domain = splittedString[1];
					} else {
						Address = originalAddress.substring(0, originalAddress.indexOf("@"));
					}
				} else {
					Address = originalAddress;
				}
			} else {
				Address = originalAddress;
			}
		}
		
		public boolean hasDomain() {
			return !TextUtils.isEmpty(Domain);
		}
	}

	IChatApi getChatApi();
	ScheduledExecutorService getImExecutorService();
	ImData getImData();
}
