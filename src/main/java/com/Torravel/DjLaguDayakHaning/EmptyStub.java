package com.Torravel.DjLaguDayakHaning;

/**
 * An empty class with no members.
 */
public final class EmptyStub {}
