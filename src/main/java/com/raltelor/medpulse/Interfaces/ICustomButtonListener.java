package com.raltelor.medpulse.Interfaces;

import com.raltelor.medpulse.Utils.Enumerations;

/**
 * Interface to handle button click of list fragment
 */
public interface ICustomButtonListener {
    /**
     * Reports which list type's view was clicked, not which item was clicked.
     */
    void onViewClicked(Enumerations.ListType listType);
}
