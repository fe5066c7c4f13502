package co.torvavel.util

/**
 * A value read and changed only while synchronized on this holder.
 */
internal class LockedData<E>(val value: E)
