package com.tf.ole.property;

/**
 * The summary information properties of a document (the OLE
 * "SummaryInformation" property set), kept with the workbook.
 */
public class SummaryProperties {
}
