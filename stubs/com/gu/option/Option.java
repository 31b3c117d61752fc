// Stand-in for com.gu.option.Option (guava-option), as DirectoryChooser 3.2 calls it: none, some, option, get, foreach.
package com.gu.option;

import java.util.NoSuchElementException;

public abstract class Option<T> {

    private static final Option<Object> NONE = new Option<Object>() {
        @Override
        public Object get() {
            throw new NoSuchElementException("None.get");
        }

        @Override
        public void foreach(UnitFunction<Object> function) {
        }
    };

    Option() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(final T value) {
        return new Option<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public void foreach(UnitFunction<T> function) {
                function.apply(value);
            }
        };
    }

    /**
     * None for null, otherwise Some.
     */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public abstract T get();

    public abstract void foreach(UnitFunction<T> function);
}
