package com.obteto.vtr;

/** Held by MainActivity as a field; nothing calls it. */
public class ConnectionDetector {
}
