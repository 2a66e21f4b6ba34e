// Stand-in for the form platform's IDataModelListener: the data model's events.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public interface IDataModelListener {
    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void initImportData(InitImportDataEventArgs e);

    void beforeImportData(BeforeImportDataEventArgs e);
}
