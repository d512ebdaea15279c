package net.taltevan.is1.appmarket.bean; public class DownloadRequest {}
