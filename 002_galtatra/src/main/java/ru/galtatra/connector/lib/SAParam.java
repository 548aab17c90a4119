package ru.galtatra.connector.lib;

/**
 * The SA field set under the library's name; ru.galtatra.protocol.sa.SAParam does the work.
 */
public class SAParam extends ru.galtatra.protocol.sa.SAParam {
}
