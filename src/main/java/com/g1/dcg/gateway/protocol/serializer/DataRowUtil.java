package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.StatusConverter;

/**
 * Gives the serializers access to the status converter of a DataRow.
 */
public class DataRowUtil extends DataRow
{
    /**
     * Sets the converter used for the status of a data row.
     * 
     * @param dataRow
     *            The data row to set the converter on
     * @param converter
     *            The status converter, or null to remove it
     */
    public static void setStatusConverter(final DataRow dataRow,
            final StatusConverter converter)
    {
        // Extending DataRow lets this class reach DataRow.setStatusConverter for the serializers.
        // Passing null detaches any converter.
        DataRow.setStatusConverter(dataRow, converter);
    }
}
