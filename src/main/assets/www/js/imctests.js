/*
 * Test question script, loaded after jQuery.
 * The answers are the question's inputs: a radio or checkbox input with data-correct="1" must be
 * checked, and a text input must hold its data-answer value (case and outer spaces ignored).
 * The maximum is the number of expected answers; the score is the number of expected answers
 * given, less one per wrong choice checked, never below 0.
 */
function imcTrim(value) {
	return (value || '').replace(/^\s+|\s+$/g, '').toLowerCase();
}

/** Called by the app when "Valider" is tapped: marks the answers and reports the score. */
function validateTest() {
	var score = 0;
	var max = 0;
	$('input').each(function () {
		var input = $(this);
		var type = (input.attr('type') || 'text').toLowerCase();
		if (type == 'radio' || type == 'checkbox') {
			var expected = input.attr('data-correct') == '1';
			if (expected) {
				max++;
				if (this.checked) {
					score++;
				}
				input.parent().addClass('imcGood');
			} else if (this.checked) {
				score--;
				input.parent().addClass('imcBad');
			}
		} else if (input.attr('data-answer') !== undefined) {
			max++;
			if (imcTrim(input.val()) == imcTrim(input.attr('data-answer'))) {
				score++;
				input.addClass('imcGood');
			} else {
				input.addClass('imcBad');
			}
		}
		input.attr('disabled', 'disabled');
	});
	if (score < 0) {
		score = 0;
	}
	if (window.Android) {
		Android.handleScore(score, max);
	}
}

/* The app triggers 'finishLoading' once the question is loaded: text inputs then reset the zoom on blur. */
$(window).bind('finishLoading', function () {
	$('input[type=text]').bind('blur', function () {
		if (window.Android) {
			Android.handleBlur();
		}
	});
});
