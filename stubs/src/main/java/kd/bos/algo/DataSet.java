// Stand-in for the form platform's DataSet: the rows of a query, read once.
package kd.bos.algo;

import java.util.List;

public class DataSet {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    /** A data set over the rows not read yet; this one stays where it is. */
    public DataSet copy() {
        return new DataSet(rows.subList(next, rows.size()));
    }

    /** Reads the rest and counts its rows, or the distinct values of the field among them. */
    public int count(String field, boolean distinct) {
        List<Row> rest = rows.subList(next, rows.size());
        next = rows.size();
        return distinct ? (int) rest.stream().map(row -> row.get(field)).distinct().count() : rest.size();
    }

    /** The rows are already in memory, read from a closed result: nothing is left to release. */
    public void close() {
    }
}
