// Checks of the pages' input fields.

// For onkeydown: lets through the keys of a signed whole number (digits, a leading '-') and the
// editing keys.
function checkForSignedNumber(e) {
	var k = e.key;
	return k.length > 1 || e.ctrlKey || e.metaKey || (k >= '0' && k <= '9') || (k == '-' && e.target.selectionStart == 0);
}

// For onblur of a date filter's time-of-day boxes (mellevex.filters.IMFilterDate): each of the
// field's boxes f<field>pod{Shh,Smm,Ehh,Emm} is empty or a number, hours 0-24 and minutes 0-59; a
// wrong one gets the form's text beside the boxes and the focus back.
function checkPOD(field) {
	var parts = ['Shh', 'Smm', 'Ehh', 'Emm'];
	for (var i = 0; i < parts.length; i++) {
		var box = document.getElementsByName('f' + field + 'pod' + parts[i])[0], v = box.value.trim();
		if (v == '' || (/^\d+$/.test(v) && v <= (i % 2 ? 59 : 24))) continue;
		alert(box.closest('table').querySelector('td[rowspan]').textContent.trim());
		box.focus();
		return false;
	}
	return true;
}
