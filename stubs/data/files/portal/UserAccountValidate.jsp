<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ERP系统</title></head>
<body><h3>ERP系统</h3></body></html>
