/*
 * Abstracts the ways the app reaches storage: plain files and streams, app-private files opened
 * through a Context, shared preferences and the SQLite open-helper factory. Callers get an
 * implementation from Factories, which returns DefaultIOFactory. Swapping storage therefore means
 * supplying another implementation rather than editing every caller.
 */
package com.lanvino.common.mdm;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOFactory {

    @NonNull
    File newFile(@NonNull final String file);

    @NonNull
    File newFile(@NonNull final File dir, @NonNull final String file);

    @NonNull
    File newFile(@NonNull final String dir, @NonNull final String file);

    @NonNull
    InputStream newFileInputStream(@NonNull final String file) throws FileNotFoundException;

    @NonNull
    InputStream newFileInputStream(@NonNull final File file) throws FileNotFoundException;

    /**
     * Unlike newFileInputStream, the name is resolved inside the Context's private file area; the
     * default implementation delegates to Context.openFileInput.
     */
    @NonNull
    InputStream openInputStream(@NonNull Context ctx, @NonNull final String file) throws FileNotFoundException;

    @NonNull
    OutputStream newFileOutputStream(@NonNull final String file) throws FileNotFoundException;

    @NonNull
    OutputStream newFileOutputStream(@NonNull final File pathToZip) throws FileNotFoundException;

    /**
     * mode is passed straight through as a Context file mode such as Context.MODE_PRIVATE.
     */
    @NonNull
    OutputStream openOutputStream(@NonNull Context ctx, @NonNull final String file, int mode) throws FileNotFoundException;

    @NonNull
    SharedPreferences getSharedPreferences(@NonNull Context ctx, @NonNull final String prefName, int mode);

    @NonNull
    SharedPreferences getDefaultSharedPreferences(@NonNull Context ctx);

    @NonNull
    String getSharedPreferencesRootPath(@NonNull Context ctx);

    @NonNull
    SupportSQLiteOpenHelper.Factory getSQLiteOpenHelperFactory();

}
