/*
 * Stand-in for the platform's base of data entities: an entity knows its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
