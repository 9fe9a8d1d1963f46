package com.beltenex.wbmdprofessionalenvironmentswitcher;

/**
 * Abstracts connection between {@link SwitcherDialog} and object that invoked it
 */
public interface IOptionSelectionListener {

    /**
     * Gets called when user selects a specific environment name
     * @param environment is environment string selected by user
     */
    void onOptionSelected(String environment);

}
