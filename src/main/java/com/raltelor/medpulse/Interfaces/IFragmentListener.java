/*
 * Declares three callbacks keyed by Enumerations values: attach a fragment by tag with a Bundle,
 * attach a list fragment with map data, and report a list selection.
 */
package com.raltelor.medpulse.Interfaces;

import android.os.Bundle;

import com.raltelor.medpulse.Utils.Enumerations;

import java.util.Map;

public interface IFragmentListener {
    void attachFragmentWithTag(Enumerations.FragmentTags tag, Bundle extra);
    void onListFragmentSelectedListener(Enumerations.ListType listType, Object selectedItem, int position);
    <K, V> void attachListFragmentWithData(Enumerations.FragmentTags tag, Enumerations.ListType listType, Map<K, V> data, Bundle extra);
}
