/*
 * Implements IOFactory by passing every call directly to java.io constructors, to Context file and
 * preference methods, and to the framework SQLite helper factory. It adds no caching or path
 * checks of its own. The stream methods narrow their return types to FileInputStream and
 * FileOutputStream, which Java allows for overriding methods.
 */
package com.lanvino.common.mdm.nomdm;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.lanvino.common.mdm.IOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DefaultIOFactory implements IOFactory {

    @NonNull
    public File newFile(@NonNull final String file) {
        return new File(file);
    }

    @NonNull
    public File newFile(@NonNull final File dir, @NonNull final String file) {
        return new File(dir, file);
    }

    @NonNull
    public File newFile(@NonNull final String dir, @NonNull final String file) {
        return new File(dir, file);
    }

    @NonNull
    public FileInputStream newFileInputStream(@NonNull final String file) throws FileNotFoundException {
        // Throws FileNotFoundException when the path is missing, is a directory or cannot be read;
        // the caller owns the returned stream and must close it.
        return new FileInputStream(file);
    }

    @NonNull
    public FileInputStream newFileInputStream(@NonNull final File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @NonNull
    public FileInputStream openInputStream(@NonNull final Context ctx, @NonNull final String file) throws FileNotFoundException {
        return ctx.openFileInput(file);
    }

    @NonNull
    public FileOutputStream newFileOutputStream(@NonNull final String file) throws FileNotFoundException {
        // Creates or truncates the file; the parent directory must already exist, otherwise
        // FileNotFoundException is thrown.
        return new FileOutputStream(file);
    }

    @NonNull
    public FileOutputStream newFileOutputStream(@NonNull final File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    @NonNull
    public FileOutputStream openOutputStream(@NonNull final Context ctx, @NonNull final String file, int mode) throws FileNotFoundException {
        return ctx.openFileOutput(file, mode);
    }

    @NonNull
    public SharedPreferences getSharedPreferences(@NonNull final Context ctx, @NonNull final String prefName, int mode) {
        return ctx.getSharedPreferences(prefName, mode);
    }

    @NonNull
    public SharedPreferences getDefaultSharedPreferences(@NonNull Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @NonNull
    public String getSharedPreferencesRootPath(@NonNull Context ctx) {
        // Derives the prefs directory as a sibling of the files dir. For /data/data/app/files the
        // parent is /data/data/app, giving /data/data/app/shared_prefs/; the trailing slash lets
        // callers append a file name directly.
        return ctx.getFilesDir().getParent() + "/shared_prefs/";
    }

    @NonNull
    @Override
    public SupportSQLiteOpenHelper.Factory getSQLiteOpenHelperFactory() {
        // Returns a new factory on each call; the helpers it builds run on the platform
        // android.database.sqlite classes.
        return new FrameworkSQLiteOpenHelperFactory();
    }
}
