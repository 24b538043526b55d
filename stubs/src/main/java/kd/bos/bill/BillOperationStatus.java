// Stand-in for the platform, written from this project's calls.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
