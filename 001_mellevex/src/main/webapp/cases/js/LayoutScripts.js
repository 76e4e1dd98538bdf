// Checks of the pages' input fields.

// For onkeydown: lets through the keys of a signed whole number (digits, a leading '-') and the
// editing keys.
function checkForSignedNumber(e) {
	var k = e.key;
	return k.length > 1 || e.ctrlKey || e.metaKey || (k >= '0' && k <= '9') || (k == '-' && e.target.selectionStart == 0);
}
