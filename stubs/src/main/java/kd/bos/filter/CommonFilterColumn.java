// Stand-in for the platform, written from this project's calls.
package kd.bos.filter;

/** A common filter field of a list (the entity metadata's "commonFilters"). */
public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
