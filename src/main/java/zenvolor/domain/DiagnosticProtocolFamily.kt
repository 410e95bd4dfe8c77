package zenvolor.domain
