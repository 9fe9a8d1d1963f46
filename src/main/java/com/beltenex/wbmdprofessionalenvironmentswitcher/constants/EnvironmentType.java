/*
 * Names the five environment groups a setting can belong to.
 */
package com.beltenex.wbmdprofessionalenvironmentswitcher.constants;

public enum EnvironmentType {

    content,
    feed,
    service,
    ad,
    market
}
