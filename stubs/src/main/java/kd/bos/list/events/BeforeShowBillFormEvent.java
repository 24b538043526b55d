// Stand-in for the platform, written from this project's calls.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** A list is about to open a bill (new, or a row's): the parameter a plug-in may change. */
public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
