package ru.galtatra.parameters;

import java.util.Map;

/**
 * Settings that are filled from the key-value map of the settings file (see xml.Config).
 */
public interface IParameters {

	void fill(Map<String, String> mapParams);
}
