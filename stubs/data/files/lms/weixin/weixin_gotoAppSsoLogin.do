<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>学习平台</title></head>
<body><h3>学习平台</h3></body></html>
