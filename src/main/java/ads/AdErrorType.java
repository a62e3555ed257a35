/*
 * Categories of ad failure that AdException carries as its error type.
 */
package ads;

public enum AdErrorType
{
  PARAM,  AUTHORITY,  RESPONSE,  NETWORK_NOT_READY,  NETWORK,  UNKNOWN,  AD_NOT_READY,  NOT_DELIVERY_AD,  SHOW_TIMEOUT,  PERMISSION;
}
