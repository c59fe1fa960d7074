// Shared by the My pages: calls into window.Android (the app's MyPageBridge) and the functions the
// app calls back on every page.
function $(id) { return document.getElementById(id); }
function call(name) {
  var a = window.Android, args = Array.prototype.slice.call(arguments, 1);
  if (a && typeof a[name] === 'function') return a[name].apply(a, args);
}
function esc(s) {
  return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) {
    return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c];
  });
}
function yuan(cents) { return (Number(cents || 0) / 100).toFixed(2); }
function time(sec) { return sec ? new Date(sec * 1000).toLocaleString() : ''; }
function pageState() { try { return JSON.parse(call('getPageState') || '{}'); } catch (e) { return {}; } }
// A list the app hands over: an array, a JSON text of one, or an answer whose data is one.
function asList(x) {
  if (typeof x === 'string') { try { x = JSON.parse(x); } catch (e) { x = []; } }
  if (x && !Array.isArray(x) && Array.isArray(x.data)) x = x.data;
  return Array.isArray(x) ? x : [];
}
var PERIODS = { month_price: '月付', quarter_price: '季付', half_year_price: '半年付', year_price: '年付' };

function setButtonLoading(id, loading) {
  var b = $(id);
  if (!b) return;
  if (loading) { if (!b.dataset.text) b.dataset.text = b.textContent; b.textContent = '处理中…'; b.disabled = true; }
  else { if (b.dataset.text) b.textContent = b.dataset.text; b.disabled = false; }
}

// Payment: the app opens the pay URL, then asks whether the order is paid.
function resetPayButton() { setButtonLoading('paySubmit', false); }
function logCheckoutResponse(response) { console.log('checkout', JSON.stringify(response)); }
function showPaymentSuccessModal(tradeNo) {
  resetPayButton();
  closeModal();
  var m = document.createElement('div');
  m.id = 'modal';
  m.innerHTML = '<div class="card"><div class="big">完成支付了吗？</div><p class="muted">订单号 ' + esc(tradeNo) +
    '</p><button class="wide" id="paidBtn">我已支付</button><button class="wide light" id="ordersBtn">查看订单</button>' +
    '<button class="wide light" onclick="closeModal()">稍后再说</button></div>';
  document.body.appendChild(m);
  $('paidBtn').onclick = function () { closeModal(); call('checkOrder', tradeNo); };
  $('ordersBtn').onclick = function () { closeModal(); call('openOrderListPage'); };
}
function closeModal() { var m = $('modal'); if (m) m.remove(); }
