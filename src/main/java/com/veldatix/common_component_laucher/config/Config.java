/*
 * Declares an empty public class Config with no fields or methods.
 */
package com.veldatix.common_component_laucher.config;

public class Config {
}
