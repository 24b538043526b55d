// Stand-in for the platform, written from this project's calls.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads the rows of DB.query; the result set is open only while it runs. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
