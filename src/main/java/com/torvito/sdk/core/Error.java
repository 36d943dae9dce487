/*
 * Failure kinds a Result carries: bad data, network, offline, empty input.
 */
package com.torvito.sdk.core;

public enum Error {
  DATA, NETWORK, OFFLINE, EMPTY
}
