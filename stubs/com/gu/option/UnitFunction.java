// Stand-in for com.gu.option.UnitFunction (guava-option), as DirectoryChooser 3.2 calls it: apply(T).
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
