package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.StatusConverter;

/**
 * Converts row statuses for a gateway client.
 */
class ClientCompatStatusConverter implements StatusConverter
{
    /**
     * Only "S" bypasses the default conversion. Every other status, including null, goes to
     * StatusConverter.DEFAULT.
     */
    @Override
    public String convertStatus(final DataRow row, final String status)
    {
        // The "S" status is passed through unchanged
        if("S".equals(status))
        {
            return status;
        }
        else
        {
            return StatusConverter.DEFAULT.convertStatus(row, status);
        }
    }
}
