/*
 * Stand-in for the host platform: a parameter of a SQL statement, with its name, java.sql.Types
 * type and value. Parameters bind to the statement's "?" marks in array order.
 */
package kd.bos.dataentity;

public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + dbType + ")=" + value;
    }
}
