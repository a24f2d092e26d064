/*
 * Serializable result of the history service: a batch number as text and an untyped operation list
 * whose items the list screen casts to HistoryEntity.
 */
package pe.telteza.visanet.events.history;

import java.io.Serializable;
import java.util.List;

public class HistoryHeaderEntity implements Serializable {
    private String batchNumber;
    private List operations;

    public HistoryHeaderEntity() {

    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public List getOperations() {
        return operations;
    }

    public void setOperations(List operations) {
        this.operations = operations;
    }

}
