/*
 * Empty marker subtype of Kamera, through which KameraImpl implements the camera contract.
 */
package de.dalrenex.kameras.data;

interface BitCtrlVideoKamera extends Kamera {

}
