// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

/** A text in several languages: the stand-in keeps one (zh_CN), also in its table's "_L" table. */
public class MuliLangTextProp extends TextProp {
}
