/*
 * Gives RecyclerView position and item-view lookups without a compile-time dependency, through the
 * shared INSTANCE. Its instance initializer resolves the RecyclerView and ViewHolder classes plus
 * getChildAdapterPosition and findViewHolderForLayoutPosition once; if any of them is missing, all
 * four fields are left null together. isRecyclerView guards the other two methods, so with nothing
 * resolved they answer false, null and -1 and make no reflective call.
 */
package com.brasario.px.mobile.internal;

import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

interface ViewHolderLookup {

    ViewHolderLookup INSTANCE = new ViewHolderLookup() {
        public final Class<?> recyclerViewClass;
        public final Class<?> viewHolderClass;
        public final Method getChildPositionMethod;
        public final Method findViewHolderMethod;

        // Resolves RecyclerView reflectively from either the support or the AndroidX library.
        {
            Class<?> recyclerViewClass = null;
            Class<?> viewHolderClass = null;
            Method getChildPositionMethod = null;
            Method findViewHolderMethod = null;

            try {
                try {
                    // Support classes are tried first; if either is missing the AndroidX pair is
                    // loaded, and if that fails too the ClassNotFoundException reaches the outer
                    // catch, which clears every field.
                    recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
                    viewHolderClass = Class.forName("android.support.v7.widget" +
                            ".RecyclerView$ViewHolder");
                } catch (ClassNotFoundException ignored) {
                    recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
                    viewHolderClass = Class.forName(
                            "androidx.recyclerview.widget.RecyclerView$ViewHolder");
                }

                if (recyclerViewClass != null) {
                    try {
                        getChildPositionMethod = recyclerViewClass.getMethod("getChildAdapterPosition",
                                View.class);
                    } catch (NoSuchMethodException ignored) {
                        // Either method missing clears all four fields, so a partial resolution is
                        // never kept.
                        recyclerViewClass = null;
                        viewHolderClass = null;
                        getChildPositionMethod = null;
                        findViewHolderMethod = null;
                    }

                    if (recyclerViewClass != null) {
                        try {
                            findViewHolderMethod = recyclerViewClass.getMethod(
                                    "findViewHolderForLayoutPosition",
                                    int.class);
                        } catch (NoSuchMethodException ignored) {
                            recyclerViewClass = null;
                            viewHolderClass = null;
                            getChildPositionMethod = null;
                            findViewHolderMethod = null;
                        }
                    }
                }

            } catch (Throwable ignored) {
                recyclerViewClass = null;
                viewHolderClass = null;
                getChildPositionMethod = null;
                findViewHolderMethod = null;
            }

            this.recyclerViewClass = recyclerViewClass;
            this.viewHolderClass = viewHolderClass;
            this.getChildPositionMethod = getChildPositionMethod;
            this.findViewHolderMethod = findViewHolderMethod;
        }

        @Override
        public boolean isRecyclerView(Object view) {
            // The null checks run first, so isInstance is not reached with a null class;
            // isInstance also returns false for a null view.
            return findViewHolderMethod != null && getChildPositionMethod != null &&
                    recyclerViewClass.isInstance(view);
        }

        @Override
        public View findViewHolderForPosition(View recyclerView, int position) {
            if (isRecyclerView(recyclerView)) {
                try {
                    // A position with no bound holder gives null, which the isInstance check turns
                    // into a null result.
                    Object viewHolder = findViewHolderMethod.invoke(recyclerView, position);
                    if (viewHolderClass.isInstance(viewHolder)) {
                        // itemView is a public field, so it is read through getField rather than a
                        // method call.
                        Field itemViewField = viewHolderClass.getField("itemView");
                        return (View) itemViewField.get(viewHolder);
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        public int getChildPosition(ViewParent parent, View child) {
            if (isRecyclerView(parent)) {
                try {
                    // invoke boxes the int result; -1 is also what this method returns when the
                    // parent is not a resolved RecyclerView or the call fails.
                    Object result = getChildPositionMethod.invoke(parent, child);
                    if (result instanceof Integer) {
                        return (Integer) result;
                    }
                } catch (Exception ignored) {
                }
            }
            return -1;
        }
    };

    /**
     * True only when the lookup resolved and view is an instance of the resolved RecyclerView
     * class.
     */
    boolean isRecyclerView(Object view);

    /**
     * Returns the item view of the holder at the given layout position, or null.
     */
    View findViewHolderForPosition(View recyclerView, int position);

    int getChildPosition(ViewParent parent, View child);
}
