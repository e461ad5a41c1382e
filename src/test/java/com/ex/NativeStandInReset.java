package com.ex;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric calls the @Resetter of a shadow after each test only when a ShadowProvider (found
 * through META-INF/services) resets it: this one resets the two native stand-ins, which
 * robolectric.properties registers.
 */
public class NativeStandInReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowDlnaService.reset();
        ShadowAirplayService.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
