/*
 * Four opening modes: FM, alarm, music, or none.
 */
package ss201;

enum OpeningMode {
	OpeningFM,
	OpeningAlarm,
	OpeningMusic,
	OpeningNone
}
