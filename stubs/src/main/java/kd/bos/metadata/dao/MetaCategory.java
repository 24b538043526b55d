// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
