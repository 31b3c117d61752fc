/*
 * Immutable value that compares, hashes and prints by both its file and its name, so two instances
 * built from equal values match as map keys or list entries.
 */
package one.phobos.omnichan.activities;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/**
 * An image file paired with its name.
 */
public final class ImageData {
    private final File file;
    /**
     * Has no getter here and is used only by equals, hashCode and toString.
     */
    private final String name;

    public ImageData(File file, String name) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.file = file;
        this.name = name;
    }

    public final File getFile() {
        return this.file;
    }

    @Override
    public boolean equals(Object other) {

        // The same reference is equal at once; otherwise the other object must be an ImageData
        // whose file and name both compare equal.
        if(this != other) {
            if(other instanceof ImageData) {
                ImageData otherData = (ImageData)other;
                if(Intrinsics.areEqual(this.file, otherData.file) && Intrinsics.areEqual((Object)this.name, (Object)otherData.name)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        File currentFile = this.file;
        // Combines the two hashes as file hash times 31 plus name hash; for example, hashes 2 and
        // 5 give 67. The null branches cannot be taken, since the constructor rejects nulls.
        int result = (currentFile != null?currentFile.hashCode():0) * 31;
        String currentName = this.name;
        return result + (currentName != null?currentName.hashCode():0);
    }

    @Override
    public String toString() {
        return "ImageData(file=" + this.file + ", name=" + this.name + ")";
    }
}
