/*
 * Makes every subclass run once for each entry of ScreenCase.all(), named by that case's toString,
 * with the case held in c.
 */
package com.zenneTix.molek;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/**
 * A job test that runs once for each screen in ScreenCase.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
    final ScreenCase c;

    ScreenTest(ScreenCase c) {
        this.c = c;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenCase.all();
    }
}
