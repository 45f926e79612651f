<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>协同办公</title></head>
<body><h3>协同办公</h3></body></html>
