/*
 * Keeps registration steps as raw strings and converts them on demand to
 * RegistrationConfigurationStep values through ParsingHelper.
 */
package com.zendavio.smascorelib.entities.configuration;

import androidx.annotation.Nullable;

import com.zendavio.smascorelib.utils.ParsingHelper;

import java.util.List;

public class RegistrationConfiguration {

    private List<String> steps;

    /**
     * Re-parses on each call and may return null.
     */
    @Nullable
    public List<RegistrationConfigurationStep> getSteps() {
        return ParsingHelper.Companion.getEnumList(RegistrationConfigurationStep.class, steps);
    }

    public List<String> getStepsUnparsed() {
        return steps;
    }
}
