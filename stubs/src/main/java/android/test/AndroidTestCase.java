// Stand-in for android.test.AndroidTestCase, which the build's Android jars lack.
package android.test;

import android.content.Context;

import junit.framework.TestCase;

/**
 * A JUnit 3 TestCase that holds the Context its tests use.
 */
public class AndroidTestCase extends TestCase {
    protected Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
