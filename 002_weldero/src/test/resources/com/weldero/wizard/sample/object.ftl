public object ${name}
end
