/*
 * Stand-in for the host platform's SubSystemType, which no registry serves; only SL is used.
 */
package kd.bos.dataentity.resource;

public enum SubSystemType {
	SL
}
