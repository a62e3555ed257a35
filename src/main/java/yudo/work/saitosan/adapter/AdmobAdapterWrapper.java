/*
 * Subclasses the library's AdmobAdapterWrapper without adding or changing any behavior.
 */
package yudo.work.saitosan.adapter;

public class AdmobAdapterWrapper extends com.clockbyte.admobadapter.AdmobAdapterWrapper {
}
