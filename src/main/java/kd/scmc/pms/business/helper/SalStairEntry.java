package kd.scmc.pms.business.helper;

import java.math.BigDecimal;

/**
 * One stair price row (salstairprice) while the stairs are checked and sorted.
 */
public class SalStairEntry {

    /** 1-based position of the row as entered. */
    private int seq;
    private BigDecimal stairqtystart;
    private BigDecimal stairqtyend;
    private BigDecimal stairprice;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getStairqtystart() {
        return stairqtystart;
    }

    public void setStairqtystart(BigDecimal stairqtystart) {
        this.stairqtystart = stairqtystart;
    }

    public BigDecimal getStairqtyend() {
        return stairqtyend;
    }

    public void setStairqtyend(BigDecimal stairqtyend) {
        this.stairqtyend = stairqtyend;
    }

    public BigDecimal getStairprice() {
        return stairprice;
    }

    public void setStairprice(BigDecimal stairprice) {
        this.stairprice = stairprice;
    }
}
