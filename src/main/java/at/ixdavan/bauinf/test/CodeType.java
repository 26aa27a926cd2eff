/*
 * Kinds of content a QR tag string can be classified as.
 */
package at.ixdavan.bauinf.test;

enum CodeType
{
    LOCATION,
    DIRECTION,
    WEB_URL,
    FTP_DOWNLOAD
}
