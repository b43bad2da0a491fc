/*
 * The crash report plugin that MainActivity registers. Its methods wait for DiagnosticsUtil to
 * compile, see the README.
 */
package net.privarix.app;

import unnamed.CapacitorPlugin;
import unnamed.PluginBase;

@CapacitorPlugin(name = "CrashReport")
public class CrashReportPlugin extends PluginBase {}
