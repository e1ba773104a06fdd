/*
 * Stand-in for Capacitor's JSArray (com.getcapacitor), not Capacitor's code: a JSON array for
 * plugin results.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
