// The client side of the tables that mellevex.tables.Table prints: images, status texts, the
// selection of rows, the choice of a list and the action controls (combos) of the rows.

// Writes the image /art/b/<name>.svg of that size (0: the image's own); extra holds more attributes (alt=...).
function getImage(name, width, height, extra) {
	document.write('<img src="/art/b/' + name + '.svg"' + (width != 0 ? ' width="' + width + '"' : '') + (height != 0 ? ' height="' + height + '"' : '') + ' border="0" ' + extra + '>');
}

function ws(text) { window.status = text; }
function wso(field) { ws('Order on ' + field); }
function wsro() { ws('Reverse the sort order'); }
function wsf(field) { ws('Filter on ' + field); }
function wsfc(field) { ws('Change the filter on ' + field); }
// Goes to url, which comes back (cBack) to the page: the cBack of its form Batch, else this page.
function redirPage_b(url) {
	var back = document.Batch && document.Batch.cBack ? document.Batch.cBack.value : location.href;
	location.href = url + (url.indexOf('?') < 0 ? '?' : '&') + 'cBack=' + encodeURIComponent(back);
}
function popUpFilterWin(params) { imPopup('/cases/filter.jsp?' + params, 'filter', 600, 400); }

// Checks (on) or clears the check boxes of all rows.
function Select_(on) {
	var boxes = document.getElementsByName('cGr');
	for (var i = 0; i < boxes.length; i++) boxes[i].checked = on;
}

// Shows the list chosen in the selector sel: page?<listParam><value>[&params].
function jumpToList(page, sel, listParam, params) {
	location.href = page + '?' + listParam + sel.options[sel.selectedIndex].value + (params ? '&' + params : '');
}

function escapeHtml(s) {
	return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

// A selection whose options (text, link) go to their link when chosen; its first option is the label.
function comboSelect(label, options) {
	var html = '<select onchange="if (this.value) location.href = this.value;"><option value="">' + escapeHtml(label) + '</option>';
	for (var i = 0; i < options.length; i++) html += '<option value="' + escapeHtml(options[i][1]) + '">' + escapeHtml(options[i][0]) + '</option>';
	return html + '</select>';
}

// The control of a worklist row (ComboAction): its check box, its lock and its actions.
function comboWrite2Node(r) {
	var lock = r.ownlock ? r.strLockedByYou : r.locker ? r.strLockedBy + ' ' + r.locker : r.isLockKnown ? r.strNotLocked : '';
	var open = (r.needRedirect ? r.redirectHost : '') + (r.isGetPbsServlet ? '/GetPbs/' + new Date().getTime() + '.pbs' : '/cases/getpbs.jsp')
		+ '?cGr=' + encodeURIComponent(r.syui) + '&key=' + r.key + (r.sid ? '&ParentSession=' + r.sid : '');
	var options = [];
	if (r.nimg > 0) options.push([r.strOpen, open]);
	if (r.editable) options.push([r.strEdit, '/cases/edit.jsp?cStudy=' + encodeURIComponent(r.syui)]);
	document.getElementById(r.node).insertAdjacentHTML('beforeend', '<input type="checkbox" name="cGr" value="' + escapeHtml(r.syui) + '">'
		+ (r.isChanged ? '<b>*</b>' : '') + (r.isShortcut ? '&rarr;' : '') + comboSelect(lock || r.strOpen, options));
}

// The batch control of the worklist: opens or edits the checked studies.
function comboWriteBatch(rights) {
	var options = [['Open', 'javascript:batch_("/cases/getpbs.jsp")']];
	if (rights.indexOf('E') >= 0) options.push(['Edit', 'javascript:batch_("/cases/edit.jsp")']);
	document.write(comboSelect('...', options));
}

// The batch control of the task pages: the rights D(elete), S(uspend), E(dit the relative
// priority) and R(eschedule) offer those operations on the checked rows (the page's Batch_).
function comboWriteTaskBatch(rights) {
	var ops = { D: ['Delete', 'BatchDelete'], S: ['Suspend', 'BatchSuspend'], E: ['Change relative priority', 'BatchEdit'], R: ['Schedule now', 'BatchReschedule'] };
	var options = [];
	for (var i = 0; i < rights.length; i++) if (ops[rights.charAt(i)]) options.push([ops[rights.charAt(i)][0], 'javascript:Batch_("' + ops[rights.charAt(i)][1] + '")']);
	document.write(comboSelect('...', options));
}

function batch_(page) {
	document.Batch.action = page;
	document.Batch.submit();
}

// The control of a saved list: opens it on its page (listPage, listType set by the page); a
// deletable list that the rights do not write-protect (w) is deleted or renamed, and with the right
// o it overrides the group's list of the same name (lists.jsp, cOp).
function comboWriteList(rights, owner, name, nameEnc, deletable, texts) {
	var op = '/cases/lists.jsp?cListType=' + listType + '&cListOwner=' + decodeURIComponent(owner) + '&cListName=' + nameEnc + '&cOp=';
	var options = [['Open', listPage + '?cList_' + listType + '=' + decodeURIComponent(owner) + '%2F' + nameEnc]];
	if (deletable && rights.indexOf('w') < 0) options.push([texts.strDelete, op + 'Delete'], [texts.strRename, 'javascript:' + encodeURIComponent('listRename_(' + JSON.stringify([op + 'Rename', texts.strRename, decodeURIComponent(nameEnc)]) + ')')]);
	if (rights.indexOf('o') >= 0) options.push([texts.strOverride, op + 'Override']);
	document.write(comboSelect(decodeURIComponent(name), options));
}

// Renames the list of the link [url, label, name] to the name the user enters.
function listRename_(link) {
	var name = prompt(link[1], link[2]);
	if (name) location.href = link[0] + '&cNewName=' + encodeURIComponent(name);
}

function comboWriteListBatch(rights) {
	document.write('&nbsp;');
}
