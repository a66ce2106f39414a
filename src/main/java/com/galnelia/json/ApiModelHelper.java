/*
 * Static pass-through helpers. Each non-empty method either forwards its arguments to the
 * same-named autofill method on the given TextInputLayout, or builds and returns a java.nio.file
 * exception from the given path strings without throwing it. The three noOp methods have empty
 * bodies, and the class holds no state.
 */
package com.galnelia.json;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;

public final class ApiModelHelper {

    /**
     * Returns whatever the view reports; there is no null check, so a null view throws
     * NullPointerException.
     */
    public static AutofillId getAutofillId(TextInputLayout view) {
        return view.getAutofillId();
    }

    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }

    /**
     * The arguments go in the FileSystemException constructor order: file and other are the paths
     * involved, and reason is the detail text.
     */
    public static FileSystemException createFileSystemException(String file, String other, String reason) {
        return new FileSystemException(file, other, reason);
    }

    public static FileSystemLoopException createFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    public static NoSuchFileException createNoSuchFileException(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }

    public static void noOp1() {
    }

    public static void setImportantForAutofill(TextInputLayout view, int mode) {
        view.setImportantForAutofill(mode);
    }

    public static void onProvideAutofillStructure(TextInputLayout view, ViewStructure structure, int flags) {
        view.onProvideAutofillStructure(structure, flags);
    }

    public static void noOp2() {
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout view, ViewStructure structure, int flags) {
        view.onProvideAutofillVirtualStructure(structure, flags);
    }

    public static void noOp3() {
    }
}
