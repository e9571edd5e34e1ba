/*
 * Page script of lessons and key concepts. The lexicon links built by the app call these
 * functions; they go through the "Android" bridge, which only some pages have.
 */
function goToLexicon(imcdocId) {
	if (window.Android) {
		Android.goToLexicon(imcdocId);
	}
}

function goToPreviousLexicon(imcdocId) {
	if (window.Android) {
		Android.goToPreviousLexicon(imcdocId);
	}
}
