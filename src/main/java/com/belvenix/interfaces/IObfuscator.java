/*
 * Declares what FileAssembler may call on an optional JavaScript processing module. Setters
 * configure the module. The other methods strip logging or configured code from a buffer, or
 * rewrite its identifiers, and return the resulting text.
 */
package com.belvenix.interfaces;

import java.util.Map;

/**
 * The optional obfuscation module of FileAssembler. No implementation ships with this project.
 */
public interface IObfuscator {

    String removeLogging(String buffer) throws Exception;

    String stripJSBuffer(String fileName, String buffer, Map stripConfig, String stripType) throws Exception;

    void setObfuscationLevel(String level);

    void setCombineInternalMethods(boolean combineInternalMethods);

    void setRewriteAddMethods(boolean rewriteAddMethods);

    void setGlobalsReporting(String globalsReporting);

    void setCaptureCrashFrame(boolean captureCrashFrame);

    String obfuscate(String buffer, String fileName) throws Exception;

    String obfuscatePrivateIdentifiers(String fileName, String buffer) throws Exception;

    Map getShortIdentifiers();

    void setReportPrivateIdentifierStats(boolean report);

    void setWebRoot(String webRoot);

    void setSymbolTableFile(String symbolTableFile);
}
