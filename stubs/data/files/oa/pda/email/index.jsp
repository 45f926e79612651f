<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>收件箱</title></head>
<body><h3>收件箱</h3>
<button onclick="bridgeOA.getFileUrl()">添加附件</button>
<script>
function adFile(id, name) { document.body.append(name); }
bridgeOA.emailBack("1");
</script></body></html>
