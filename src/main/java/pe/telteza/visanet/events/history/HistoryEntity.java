/*
 * One history operation: a response bean with nothing added to it.
 */
package pe.telteza.visanet.events.history;

import pe.telteza.visanet.manager.MPOSResponseBean;

public class HistoryEntity extends MPOSResponseBean {
    public HistoryEntity() {
        super();
    }

}
