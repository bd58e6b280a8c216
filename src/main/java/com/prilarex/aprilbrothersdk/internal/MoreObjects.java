/*
 * Builds debug strings of the form Name{a=1, b=null} for an object. toStringHelper derives the
 * short class name, the add overloads append name/value pairs to a singly linked list behind a
 * dummy head node, and toString walks that list in insertion order. Pairs are never removed, so
 * calling toString twice gives the same text unless more pairs were added in between.
 */
package com.prilarex.aprilbrothersdk.internal;

public final class MoreObjects
{
    public static ToStringHelper toStringHelper(Object self)
    {
        String name = self.getClass().getName();
        // Collapse numbered class suffixes such as "$1" into a plain "$".
        name = name.replaceAll("\\$[0-9]+", "\\$");
        // Only the simple class name is used as the prefix.
        int nestedClassIndex = name.lastIndexOf('$');
        // No '$' means a top-level class, so the cut falls after the last package dot: com.x.Foo
        // becomes Foo, while com.x.Outer$Inner becomes Inner.
        if (nestedClassIndex == -1)
        {
            nestedClassIndex = name.lastIndexOf('.');
        }
        name = name.substring(nestedClassIndex + 1);
        return new ToStringHelper(name);
    }

    public static final class ToStringHelper
    {
        private final String className;
        /**
         * head is a dummy node that never holds a pair, so the list is never empty and toString
         * starts from head.next; tail always points at the last node, so appending needs no walk.
         */
        private ValueHolder head = new ValueHolder();
        private ValueHolder tail = head;
        /**
         * Nothing shown sets this to true, so toString prints null values as the text null.
         */
        private boolean omitNullValues = false;

        private ToStringHelper(String className)
        {
            this.className = Preconditions.checkNotNull(className);
        }

        public final ToStringHelper add(String name, Object value)
        {
            return addHolder(name, value);
        }

        public final ToStringHelper add(String name, int value)
        {
            // Primitives are stored as their decimal text, so toString appends them like any other
            // value.
            return addHolder(name, String.valueOf(value));
        }

        public final ToStringHelper add(String name, long value)
        {
            return addHolder(name, String.valueOf(value));
        }

        @Override
        public final String toString()
        {
            boolean omitNullValuesSnapshot = omitNullValues;
            // The separator starts empty and becomes ", " after the first printed pair, so only
            // later pairs get a leading comma.
            String nextSeparator = "";
            StringBuilder builder = new StringBuilder(32).append(className).append('{');
            for (ValueHolder valueHolder = head.next; valueHolder != null; valueHolder =
                            valueHolder.next)
            {
                if (!omitNullValuesSnapshot || valueHolder.value != null)
                {
                    builder.append(nextSeparator);
                    nextSeparator = ", ";

                    if (valueHolder.name != null)
                    {
                        builder.append(valueHolder.name).append('=');
                    }
                    builder.append(valueHolder.value);
                }
            }
            return builder.append('}').toString();
        }

        private ToStringHelper addHolder(String name, Object value)
        {
            ValueHolder valueHolder = new ValueHolder();
            // Links the new node after the current tail and moves tail onto it in one assignment
            // chain.
            tail = tail.next = valueHolder;
            valueHolder.value = value;
            valueHolder.name = Preconditions.checkNotNull(name);
            return this;
        }

        private static final class ValueHolder
        {
            String name;
            Object value;
            ValueHolder next;
        }
    }
}
