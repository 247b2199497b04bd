package com.selnotro.app;

/**
 * Declares an empty final class with no members.
 */
public final class IronMessagingService$$ExternalSyntheticBackport0 {
}
