// Stand-in for the form platform's EntryGrid: an entry's grid, its selected rows and cell clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void fireCellClick(CellClickEvent e) {
        cellClickListeners.forEach(listener -> listener.cellClick(e));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects the row alone; with focus it also becomes the entry's current row. */
    public void selectRows(int row, boolean focus) {
        selectRows = new int[]{row};
        if (focus) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }
}
